/*
 * Declares a private base URL constant for this file.
 */
package com.welviren.reader

private const val base = "https://reader.example"
