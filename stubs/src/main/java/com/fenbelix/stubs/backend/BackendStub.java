package com.fenbelix.stubs.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenbelix.stubs.Http;
import com.fenbelix.stubs.Http.Fail;
import com.fenbelix.stubs.Http.Req;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the client's own backend (/api/v1): a small in-memory server, seeded from
 * seed/account.json and seed/work.json, answering the envelope {code:0,data} / {code,msg}.
 * Not the real service: billing stays unpaid, card keys are refused, and only
 * {@link #grant} (a test's own call, not reachable over HTTP) gives an account membership.
 */
public final class BackendStub {

    /** One account; every field is guarded by the account itself. */
    public static final class Account {
        public final long id;
        public String username;
        public String nickname;
        public String password;
        public String email;
        public boolean emailVerified;
        public int avatarId;
        public boolean staff;
        public boolean superAdmin;
        public boolean catalogCurator;
        /** Membership plan ("standard"/"pro") and expiry; null = none. */
        public String plan;
        public Instant memberUntil;
        public Instant catalogUntil;
        public Instant boostUntil;
        /** Image traffic used this month, in bytes (the /me usage line). */
        public long trafficBytes;
        public final Instant createdAt = Instant.now();

        Account(long id) {
            this.id = id;
        }
    }

    public final Http http = new Http((code, msg) -> {
        ObjectNode o = Http.obj();
        o.put("code", code);
        o.put("msg", msg);
        return o;
    });
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final Map<String, Account> tokens = new ConcurrentHashMap<>();
    /** Captchas handed out and not yet used: id to the text drawn on the image. */
    public final Map<String, String> captchas = new ConcurrentHashMap<>();
    public final AtomicLong ids = new AtomicLong(1000);
    public final JsonNode accountSeed;
    public final JsonNode workSeed;

    public BackendStub() throws IOException {
        accountSeed = seed("/seed/account.json");
        workSeed = seed("/seed/work.json");
        new BackendAccount(this).register();
        new BackendWork(this).register();
    }

    public static JsonNode seed(String resource) throws IOException {
        try (InputStream in = BackendStub.class.getResourceAsStream(resource)) {
            return in == null ? Http.obj() : Http.JSON.readTree(in);
        }
    }

    public int start(String host, int port) throws IOException {
        return http.start(host, port);
    }

    public void stop() {
        http.stop();
    }

    /** e.g. http://127.0.0.1:8080 (no trailing slash, no /api/v1). */
    public String baseUrl() {
        return http.baseUrl();
    }

    public static ObjectNode ok(Object data) {
        ObjectNode o = Http.obj();
        o.put("code", 0);
        o.set("data", Http.JSON.valueToTree(data));
        return o;
    }

    /** The account of the Bearer token, or 401 "未登录". */
    public Account auth(Req r) {
        String h = r.header("Authorization");
        Account a = h.startsWith("Bearer ") ? tokens.get(h.substring(7).trim()) : null;
        if (a == null || !accounts.containsKey(a.username)) {
            throw new Fail(401, "未登录");
        }
        return a;
    }

    public Account newAccount(String username) {
        Account a = new Account(ids.incrementAndGet());
        a.username = username;
        accounts.put(username, a);
        return a;
    }

    /**
     * Test-only: gives an account membership ("standard" or "pro") for some days, and optionally
     * the catalog and boost add-ons. Nothing over HTTP reaches this.
     */
    public void grant(String username, String plan, int days, boolean catalog, boolean boost) {
        Account a = accounts.get(username);
        Instant until = Instant.now().plusSeconds(days * 86400L);
        synchronized (a) {
            a.plan = plan;
            a.memberUntil = until;
            a.catalogUntil = catalog ? until : null;
            a.boostUntil = boost ? until : null;
        }
    }
}
