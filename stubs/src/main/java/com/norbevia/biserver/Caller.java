// Stand-in for the identity under which the BI server answers one request: the signed-on account of the request's passport, a trusted (signed) request of a BI server service, or anonymous.
package com.norbevia.biserver;

final class Caller {
    /** The signed-on account, null when the request carries no passport (anonymous) or is trusted. */
    final Account account;
    final boolean trusted;

    private Caller(Account account, boolean trusted) {
        this.account = account;
        this.trusted = trusted;
    }

    static Caller of(Account account) {
        return new Caller(account, false);
    }

    static Caller anonymous() {
        return new Caller(null, false);
    }

    static Caller trusted() {
        return new Caller(null, true);
    }

    String describe() {
        return trusted ? "trusted service" : account == null ? "anonymous" : account.getName();
    }
}
