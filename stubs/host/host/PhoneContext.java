// Stand-in for the phone's service manager: where Robolectric only records a started, bound or
// stopped service, this hands it to Phone, which creates, starts and binds it as Android would.
package host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class PhoneContext extends ShadowContextImpl {

    // Robolectric's startForegroundService comes here too
    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        Phone.StartService(service);
        return super.startService(service);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        Phone.BindService(service, () -> super.bindService(service, conn, flags));
        return true;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent name) {
        Phone.StopService(name);
        return super.stopService(name);
    }
}
