package com.cocos.host;

import android.app.Application;
import android.net.Uri;

import com.cocos.game.AppActivity;
import com.cocos.game.R;
import com.cocos.lib.JsbBridgeWrapper;
import com.tapsdk.stub.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * The start: boots the app under Robolectric as Android does (the Application, then the launcher
 * activity), runs the ad-server stand-in, and plays the game script from standard input.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart {
    static final String HELP = "commands: event NAME JSON | tap TEXT_OR_ID | wait SECONDS | shot FILE.png | screen"
            + " | back | server stop|start | quit";

    @Test
    public void play() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = Uri.parse(app.getString(R.string.dirichlet_ad_server_url)).getPort();
        AdServer server = new AdServer();
        server.start(port);
        Device.mediaPlays(AdServer.VIDEO_SECONDS * 1000);
        JsbBridgeWrapper.getInstance().setScriptListener((event, payload) ->
                System.out.println("script <- " + event + " " + payload));
        Device device = new Device();
        device.realTime();
        device.launch(AppActivity.class);
        device.settle();
        System.out.println("Echo Dungeon is running; ad server on port " + port + ".\n" + HELP);
        System.out.print(device.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = prompt(in)) != null) {
            String[] words = line.trim().split("\\s+", 3);
            try {
                if (!run(device, server, port, words)) {
                    break;
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            for (int i = device.leftApp.size(); i > 0; i--) {
                System.out.println("system <- leaves the app: " + device.leftApp.remove(0));
            }
        }
        device.close();
        server.stop();
    }

    private static String prompt(BufferedReader in) throws java.io.IOException {
        System.out.print("> ");
        System.out.flush();
        return in.readLine();
    }

    private static boolean run(Device device, AdServer server, int port, String[] words) throws java.io.IOException {
        switch (words[0]) {
            case "":
                return true;
            case "event":
                int listeners = JsbBridgeWrapper.getInstance()
                        .dispatchScriptEvent(words[1], words.length > 2 ? words[2] : "");
                if (listeners == 0) {
                    System.out.println("(no listener for " + words[1] + ")");
                }
                device.settle();
                return true;
            case "tap":
                String target = words.length > 2 ? words[1] + " " + words[2] : words[1];
                if (!device.tap(target)) {
                    System.out.println("(nothing to tap named " + target + ")");
                }
                return true;
            case "wait":
                device.live(Math.round(Double.parseDouble(words[1]) * 1000));
                return true;
            case "back":
                if (!device.back()) {
                    System.out.println("(the app is in front)");
                }
                return true;
            case "shot":
                File file = new File(words[1]).getAbsoluteFile();
                device.shot(file);
                System.out.println("saved " + file);
                return true;
            case "screen":
                System.out.print(device.screen());
                return true;
            case "server":
                if ("stop".equals(words[1])) {
                    server.stop();
                } else {
                    server.start(port);
                }
                System.out.println("ad server " + words[1]);
                return true;
            case "quit":
                return false;
            default:
                System.out.println(HELP);
                return true;
        }
    }
}
