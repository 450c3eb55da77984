package com.cocos.game;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void readsResources() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("100001", app.getString(R.string.dirichlet_rewarded_space_id));
        assertEquals("com.cocos.game", app.getPackageName());
    }
}
