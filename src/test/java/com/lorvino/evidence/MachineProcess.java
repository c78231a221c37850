package com.lorvino.evidence;

import android.system.ErrnoException;
import android.system.OsConstants;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowProcess;

// Stand-in for the device's process calls that MobileResetActivity makes (Robolectric only records
// them): they act on real processes of this machine. Registered in robolectric.properties.
public final class MachineProcess {
    private MachineProcess() {
    }

    @Implements(android.os.Process.class)
    public static class Kill extends ShadowProcess {
        @Implementation
        protected static void killProcess(int pid) {
            ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
        }
    }

    // Os.kill(pid, 0) probes a real process: ESRCH once it is gone.
    @Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
    public static class Probe extends ShadowLinux {
        @Implementation
        public void kill(int pid, int signal) throws ErrnoException {
            if (!ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false)) throw new ErrnoException("kill", OsConstants.ESRCH);
        }
    }
}
