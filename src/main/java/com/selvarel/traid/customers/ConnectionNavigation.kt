package com.selvarel.traid.customers

import android.net.Uri

// Exact destinations accepted during the Deriv connection flow.
internal object ConnectionNavigation {
    // The path comparison is exact and case-sensitive; a trailing slash,
    // duplicate separator or another path is never treated as the handoff.
    fun isMobileHandoff(uri: Uri, origin: String): Boolean {
        // Authorities are compared as raw encoded strings, so any port or spelling difference from
        // origin fails.
        val expected = Uri.parse(origin)
        return uri.scheme == "https"
            && uri.encodedAuthority == expected.encodedAuthority
            && uri.userInfo == null
            && uri.query == null
            && uri.fragment == null
            && uri.encodedPath == uri.path
            && Regex("/connect/deriv/mobile/[A-Za-z0-9_-]{43}").matches(uri.path.orEmpty())
    }

    // Only the exact public Deriv root, without query or fragment.
    fun isDerivHome(uri: Uri): Boolean =
        uri.scheme == "https"
            && uri.encodedAuthority == "home.deriv.com"
            && uri.path == "/"
            && uri.userInfo == null
            && uri.query == null
            && uri.fragment == null

    // Only the one exact Deriv referral link; query, fragment, path and
    // user-info must all match.
    fun isSelvarelReferral(uri: Uri): Boolean =
        uri.scheme == "https"
            && uri.encodedAuthority == "t.deriv.link"
            && uri.userInfo == null
            && uri.path in listOf("", "/")
            && uri.encodedQuery == "t=YOUR_REFERRAL_TOKEN"
            && uri.fragment == null
}
