package com.ro.gameassistant.application;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ro.gameassistant.service.AppConfigService;
import com.ro.gameassistant.service.DeviceTakeoverService;
import com.ro.gameassistant.service.FloatingViewService;
import com.ro.gameassistant.service.ForegroundAppMonitorV4Service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameAssistantApplicationTest {

    @Test
    public void onCreateStartsTheServicesOnceTheKeyMappingServiceIsReady() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent.getComponent().getClassName());
        }
        assertEquals(Arrays.asList(AppConfigService.class.getName(), FloatingViewService.class.getName(),
                ForegroundAppMonitorV4Service.class.getName(), DeviceTakeoverService.class.getName()), started);
    }
}
