/*
 * Cookies and session are cleared and login is shown even if the logout request fails.
 */
package com.welviren.reader

internal suspend fun logout(community: Community) { try { Api.request("/logout", "") } finally { Api.cookies.cookieStore.removeAll(); community.session = null; community.login() } };
