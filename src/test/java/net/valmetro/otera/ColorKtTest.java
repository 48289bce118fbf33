package net.valmetro.otera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.NotificationChannel;
import android.content.Intent;
import android.content.res.Configuration;
import android.window.OnBackInvokedCallback;

import androidx.activity.ComponentDialog;
import androidx.core.graphics.ColorKt$$ExternalSyntheticApiModelOutline0;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** G1: each helper builds or casts the platform object it names. */
@RunWith(RobolectricTestRunner.class)
public class ColorKtTest {

    @Test
    public void helpersBuildThePlatformObjects() {
        NotificationChannel channel = ColorKt$$ExternalSyntheticApiModelOutline0.m("news", "お知らせ", 3);
        assertEquals("news", channel.getId());
        assertEquals(3, channel.getImportance());

        Intent intent = new Intent("work");
        assertSame(intent, ColorKt$$ExternalSyntheticApiModelOutline0.m(intent).getIntent());

        Configuration configuration = new Configuration();
        ColorKt$$ExternalSyntheticApiModelOutline0.m(configuration, Configuration.COLOR_MODE_HDR_YES);
        assertEquals(Configuration.COLOR_MODE_HDR_YES, configuration.colorMode);

        ComponentDialog dialog = new ComponentDialog(RuntimeEnvironment.getApplication());
        assertSame(dialog.getOnBackInvokedDispatcher(), ColorKt$$ExternalSyntheticApiModelOutline0.m(dialog));
    }

    @Test
    public void castsPassNullAndRefuseOtherTypes() {
        assertNull(ColorKt$$ExternalSyntheticApiModelOutline0.m((Object) null));
        OnBackInvokedCallback callback = () -> { };
        assertSame(callback, ColorKt$$ExternalSyntheticApiModelOutline0.m_3(callback));
        try {
            ColorKt$$ExternalSyntheticApiModelOutline0.m_2("not a receiver");
            fail();
        } catch (ClassCastException expected) {
        }
    }
}
