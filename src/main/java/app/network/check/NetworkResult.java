/*
 * Pairs an Android Network with its connectivity result. The constructor accepts a NetworkInfo
 * argument but does not store it.
 */
package app.network.check;

import android.net.Network;
import android.net.NetworkInfo;

public class NetworkResult {
    private Network network;
    private DataConnectivityResult result;

     public NetworkResult(Network network, NetworkInfo networkInfo, DataConnectivityResult result){
         this.network = network;
         this.result = result;
     }

    public Network getNetwork() {
        return network;
    }

    public DataConnectivityResult getResult() {
        return result;
    }
}
