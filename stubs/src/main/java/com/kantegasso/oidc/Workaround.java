// Stand-in for the maker's OIDC library, written from its callers: the providers whose OIDC
// deviates from the standard and needs special handling, named by their library representation.
package com.kantegasso.oidc;

public enum Workaround {
    ADFS
}
