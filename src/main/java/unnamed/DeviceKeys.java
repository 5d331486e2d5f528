package unnamed;

// Lock class for the device key pair.
public final class DeviceKeys {
    /**
     * No instances can be made, so this only serves as a lock token.
     */
    private DeviceKeys() {
    }
}
