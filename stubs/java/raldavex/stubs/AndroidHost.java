package raldavex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import raldavex.device.BluetoothService;
import raldavex.measure.ServiceDataCollector;

/**
 * STAND-IN for Android's part of the start under Robolectric (the host): it creates the services
 * that the app binds and registers their binders (Robolectric connects a bound service only so),
 * bonds the stand-in CHSIM device and starts it on the Bluetooth socket. Robolectric's main looper
 * is paused, so waitFor runs it while background work goes on.
 */
public final class AndroidHost
{
    public static final String DEVICE_ADDRESS = "00:11:22:33:44:55";
    public static final String DEVICE_NAME = "CHSIM 1";
    private static final List<ServiceController<?>> sServices = new ArrayList<>();
    private static final Set<Class<?>> sBound = new HashSet<>();
    private static CHSimDevice sDevice;

    private AndroidHost()
    {
    }

    public static <T extends Service> T registerService(Class<T> serviceClass)
    {
        Application app = RuntimeEnvironment.getApplication();
        // Creates the service at once and hands its binder to Robolectric, unlike Android, which
        // creates a bound service only when something binds to it.
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        sServices.add(controller);
        sBound.add(serviceClass);
        Intent intent = new Intent(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), controller.get().onBind(intent));
        return controller.get();
    }

    /**
     * The created service of that class.
     */
    public static <T extends Service> T service(Class<T> serviceClass)
    {
        for (ServiceController<?> controller : sServices) {
            if (serviceClass.isInstance(controller.get()))
                return serviceClass.cast(controller.get());
        }
        return null;
    }

    /**
     * Destroys the created service of that class, as Android may while it runs.
     */
    public static void destroyService(Class<? extends Service> serviceClass)
    {
        for (ServiceController<?> controller : new ArrayList<>(sServices)) {
            if (serviceClass.isInstance(controller.get())) {
                controller.destroy();
                sServices.remove(controller);
            }
        }
    }

    /**
     * Creates the services, bonds the stand-in device, and (when startDevice) lets it answer.
     */
    public static CHSimDevice setUp(boolean startDevice) throws IOException
    {
        registerService(BluetoothService.class);
        registerService(ServiceDataCollector.class);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(DEVICE_ADDRESS);
        shadowOf(device).setName(DEVICE_NAME);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        sDevice = new CHSimDevice(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        if (startDevice)
            sDevice.start();
        return sDevice;
    }

    /**
     * Runs the services that the app has started so far, as Android would (Robolectric lists the
     * bound ones among them too; binding starts none).
     */
    public static void runStartedServices()
    {
        Application app = RuntimeEnvironment.getApplication();
        // A service the app starts runs only when this is called, unlike on Android, which creates
        // and starts it on its own.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (sBound.contains(serviceClass))
                    continue;
                ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
                sServices.add(controller);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Points the app's firmware list at the stand-in firmware folder, stubs/firmware.
     */
    public static void useStandInFirmware()
    {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_fwupdate_url", new File("stubs/firmware").toURI().toString()).commit();
    }

    /**
     * Destroys the services and stops the stand-in device.
     */
    public static void tearDown()
    {
        for (ServiceController<?> controller : sServices) {
            controller.destroy();
        }
        sServices.clear();
        sBound.clear();
        if (sDevice != null)
            sDevice.stop();
        idle();
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds (at most ten seconds).
     */
    public static void waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met within 10 s");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
