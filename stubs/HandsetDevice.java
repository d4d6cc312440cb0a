import org.microemu.device.j2se.J2SEDevice;

/**
 * Stand-in for the handset's hardware that MicroEmulator's desktop device lacks: the handset has
 * a vibrator, so Display.vibrate answers that it can vibrate. The descriptor beside the default
 * one (org/microemu/device/default/handset.xml) names this class.
 */
public class HandsetDevice extends J2SEDevice {
    public boolean vibrate(int duration) {
        return true;
    }
}
