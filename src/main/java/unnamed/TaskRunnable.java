package unnamed;

import cloud.elvilio.vpn.service.InjectorService;

public class TaskRunnable implements Runnable {
    private final int role;
    private final Object target;

    public TaskRunnable(int role, Object target) {
        this.role = role;
        this.target = target;
    }

    @Override
    public void run() {
        if (role == 11) {
            // stop the injector: listener and streams, then the OpenVPN connection
            ((InjectorService) target).stopProxy();
            ServiceLocator.getInstance().getController().cancel();
        }
    }
}
