package surah.baqarah.pdf;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network: a network interface that is up and not loopback.
 */
public class NetworkChecker
{
    public static boolean isAvailable()
    {
        try
        {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                // Any one interface that is up and not loopback counts as a network.
                if (networkInterface.isUp() && ! networkInterface.isLoopback())
                    return true;
            }
        }
        catch (SocketException e)
        {
            // A failure to list or check interfaces is reported as no network.
            ;
        }

        return false;
    }
}
