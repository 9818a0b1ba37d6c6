/*
 * Entry point that passes startup and its arguments straight to XianyuAssistantApp.
 */
package com.fenbelix.client;

/**
 * 启动入口，直接转交 XianyuAssistantApp。
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) {
        XianyuAssistantApp.main(args);
    }
}
