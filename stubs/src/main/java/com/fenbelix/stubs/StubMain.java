package com.fenbelix.stubs;

import com.fenbelix.stubs.backend.BackendStub;
import com.fenbelix.stubs.goofish.GoofishStub;

/**
 * Starts the two stand-in servers (not the real services): the backend (/api/v1) on
 * 127.0.0.1:8080 and the marketplace stand-in on 127.0.0.1:8081. Ports come from the system
 * properties stub.backendPort / stub.goofishPort. Runs until the process is stopped.
 */
public final class StubMain {

    private StubMain() {
    }

    public static void main(String[] args) throws Exception {
        int backend = new BackendStub().start("127.0.0.1", Integer.getInteger("stub.backendPort", 8080));
        System.out.println("后端替身已启动：http://127.0.0.1:" + backend + "（验证码写入 logs/mail-dev.log）");
        GoofishStub goofish = new GoofishStub();
        int port = goofish.start("127.0.0.1", Integer.getInteger("stub.goofishPort", 8081));
        System.out.println("闲管家替身已启动：http://127.0.0.1:" + port
                + "（AppKey " + goofish.appKey() + "，AppSecret " + goofish.appSecret() + "）");
        Thread.currentThread().join();
    }
}
