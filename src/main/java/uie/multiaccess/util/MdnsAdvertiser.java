/*
 * Advertises services over multicast DNS with JmDNS. register and unregister hand their work to
 * one lazily created single-thread executor, so their tasks run in submission order on that
 * thread. The first registration acquires a Wi-Fi multicast lock and creates JmDNS on the first
 * usable IPv4 address. When unregister empties the service map, or on unregisterAll,
 * closeResources closes JmDNS, releases the lock and shuts the executor down on another thread.
 * joinGroupAsync separately joins the mDNS group on a short-lived socket.
 */
package uie.multiaccess.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import uie.multiaccess.app.UMAProjectorService;

class MdnsAdvertiser extends Zeroconf {
    private JmDNS jmdns;
    /**
     * Keyed by serviceKey. closeResources does not clear it, so an entry may refer to the host of
     * an earlier JmDNS instance.
     */
    private HashMap<String, ServiceInfo> registeredServices = new HashMap<String, ServiceInfo>();

    private WifiManager.MulticastLock multicastLock;

    private ExecutorService executor;

    MdnsAdvertiser(Context context) {
        try {
        	// Loads java.util.logging settings from the app's assets; if opening or reading fails,
        	// the existing configuration stays.
        	InputStream iStream = context.getAssets().open("logging.properties");
            java.util.logging.LogManager.getLogManager().readConfiguration(iStream);
        } catch (final IOException e) {
        	// keep the default logging configuration
        }
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        multicastLock = manager.createMulticastLock(getClass().getName());
        // Not reference counted, so one release frees it however often it was acquired; register
        // acquires it only when it is not held.
        multicastLock.setReferenceCounted(false);
    }

    @Override
    public void register(final String type, final String name, final int port, final Map<String, byte[]> txt) {
        // Null before the first register and after closeResources; a new executor is created in
        // either case.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (!multicastLock.isHeld()) {
                    multicastLock.acquire();
                }

                try {
                    JmDNS jmdns = MdnsAdvertiser.this.jmdns;
                    if (jmdns == null) {
                        InetAddress address = null;

                        // Waits for a usable address with up to ten lookups one second apart,
                        // about ten seconds at most; an interrupted sleep just moves on to the
                        // next try.
                        for (int i = 0; i < 10; ++i) {
                            address = findLocalAddress();
                            if (address != null) {
                                break;
                            }

                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {
                                // do nothing
                            }
                        }

                        // With no address after all tries, nothing is registered and the task
                        // ends.
                        if (address == null) {
                            return;
                        }

                        jmdns = JmDNS.create(address);
                        MdnsAdvertiser.this.jmdns = jmdns;
                    }

                    String key = serviceKey(type, name, port);
                    ServiceInfo info = registeredServices.get(key);
                    if (info != null) {
                        String localName = jmdns.getHostName();
                        String remoteName = info.getServer();
                        // A stored entry counts as registered only when its server name matches
                        // this JmDNS host; otherwise it is dropped and the service is registered
                        // again.
                        if (remoteName != null && localName.equals(remoteName)) {
                            AppLog.debug("service (%s/%s/%d) is registered already. Do nothing.", type, name, port);
                            return;
                        } else {
                            AppLog.debug("service (%s/%s/%d) exists in different host. Removing key and continue.", type, name, port);
                            registeredServices.remove(key);
                        }
                    }

                    // Builds a fully qualified type, so _http._tcp becomes _http._tcp.local.;
                    // weight and priority are 0.
                    ServiceInfo serviceInfo = ServiceInfo.create(type + ".local.", name, port, 0, 0, txt);
                    jmdns.registerService(serviceInfo);
                    registeredServices.put(key, serviceInfo);

                } catch (SocketException ex) {
                    // SocketException must be caught before its superclass IOException; both are
                    // logged as warnings and end the task.
                    AppLog.warnException(ex);
                } catch (IOException ex) {
                    AppLog.warnException(ex);
                }
            }
        });
    }

    /**
     * Fire-and-forget: the boolean result is not used, and failures show only through logging or
     * the transport handler.
     */
    public static void joinGroupAsync() {
        Executors.newSingleThreadExecutor().submit(new Runnable() {
            @Override
            public void run() {
		        MdnsAdvertiser.joinMulticastGroup();
            }
        });
    }

    private static boolean joinMulticastGroup() {
        MulticastSocket socket = null;
        boolean success = true;
        try {
            InetAddress multicastAddress = InetAddress.getByName("224.0.0.251");
            socket = new MulticastSocket(5353);

            InetAddress localAddress = findLocalAddress();
            // When a local IPv4 address is found, the socket uses its interface; otherwise the
            // system default interface is used.
            if (localAddress != null) {
                NetworkInterface netIf = NetworkInterface.getByInetAddress(localAddress);
                if (netIf != null) {
                    socket.setNetworkInterface(netIf);
                }
            }
            socket.joinGroup(multicastAddress);

        } catch (UnknownHostException ex) {
            AppLog.debugException(ex);
            success = false;
        } catch (SocketException ex) {
            // Socket errors go to the transport handler as ZEROCONF_ADVERTISE_ERROR with the
            // exception in obj, when a handler exists.
            Handler handler = UMAProjectorService.getTransportHandler();
            if (handler != null) {
                Message message = new Message();
                message.what = UMAProjectorService.ZEROCONF_ADVERTISE_ERROR;
                message.obj = ex;
                handler.sendMessage(message);
            }
            success = false;
        } catch (IOException ex) {
            AppLog.debugException(ex);
            success = false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }

        return success;
    }

    /**
     * Returns the first non-loopback IPv4 address found on an interface not skipped by name, or
     * null if there is none.
     */
    private static InetAddress findLocalAddress() throws SocketException {
        Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
        InetAddress candidate = null;

        while (ifaces.hasMoreElements()) {
            NetworkInterface iface = ifaces.nextElement();
            // Skips interfaces whose names start with these prefixes, for example rmnet0 or usb0.
            if (iface.getName().startsWith("rmnet")
                    || iface.getName().startsWith("dummy")
                    || iface.getName().startsWith("usb")) {
                continue;
            }

            Enumeration<InetAddress> inetAddrs = iface.getInetAddresses();
            while (inetAddrs.hasMoreElements()) {
                InetAddress inetAddress = inetAddrs.nextElement();
                // The inner break ends only this interface's scan; the candidate == null test
                // keeps later interfaces from replacing the first match.
                if (!inetAddress.isLoopbackAddress() && candidate == null) {
                    // only IPv4 addresses are used
                    if (inetAddress instanceof Inet4Address) {
                        AppLog.debug("name:%s, addr:%s", iface.getName(), inetAddress.toString());
                        candidate = inetAddress;
                        break;
                    }
                }
            }
        }

        return candidate;
    }

    @Override
    public void unregister(final String type, final String name, final int port) {
        // Without an executor there is nothing registered since the last close. Running on the
        // same executor orders the removal after any pending registrations.
        if (executor != null) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    String key = serviceKey(type, name, port);
                    ServiceInfo info = registeredServices.get(key);
                    if (info != null) {
                        jmdns.unregisterService(info);
                        registeredServices.remove(key);
                    }

                    // When the last service is removed, resources close gracefully: shutdown lets
                    // queued tasks finish.
                    if (registeredServices.size() == 0) {
                        closeResources(false);
                    }
                }
            });
        }
    }

    @Override
    public void unregisterAll() {
        // shutdownNow interrupts the running task and drops any queued ones.
        closeResources(true);
    }

    private void closeResources(final boolean immediate) {
        // Runs on a separate new pool, so callers, including a task on executor itself, do not
        // wait for jmdns.close or the shutdown.
        ExecutorService cleaner = Executors.newCachedThreadPool();
        cleaner.execute(new Runnable() {
            @Override
            public void run() {
                if (jmdns != null) {
                    try {
                        jmdns.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                // Cleared even if close threw, so the next register creates a fresh JmDNS.
                jmdns = null;

                if (multicastLock.isHeld()) {
                    multicastLock.release();
                }

                if (executor != null) {
                    if (immediate) {
                        executor.shutdownNow();
                    } else {
                        executor.shutdown();
                    }
                }
                // Nulled so that a later register creates a new executor instead of submitting to
                // a shut-down one.
                executor = null;
            }
        });
    }
}
