package uie.multiaccess.app;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.Map;

/**
 * This is the main application interface for developers to use application specific function provide by this
 * package.
 * Clients can discover available applications that are allowed to run on the projector.
 * 
 * @param <AppCatalog> the {@link UMAAppCatalogAdapter} type of the catalog.
 * 
 */
public class UMAApplicationManager<AppCatalog extends UMAAppCatalogAdapter> {
  /**
   * Error codes that a catalog may pass to DiscoveryListener.onFailure.
   */
  public static final int ERROR_NETWORK = 1;
  public static final int ERROR_OPERATION_CANCELLED = 2;

  protected AppCatalog mAppCatalog;


  /**
   * Used to provide customized catalog object to the initially created application manager object.
   * 
   * @param appCatalog
   *          catalog object, must not be null.
   */
  public UMAApplicationManager(AppCatalog appCatalog) {
    // Fails fast here, so the delegating methods below never need a null check on the catalog.
    if (appCatalog == null)
      throw new InvalidParameterException("appCatalog must not be null");
    mAppCatalog = appCatalog;
  }


  /**
   * Start the discovery of applications that are allowed to run on the projector. It
   * returns discovery request ID. The results are returned through DiscoveryListener.
   * 
   * @param params
   *          application parameters, HashMap with Strings, parameters may have different keys for catalogs
   *          implemented by different protocols and vendors.
   * @param listener
   *          Listener for success and error discovery callbacks.
   * @return discovery request ID
   */
  public int startApplicationDiscovery(Map<String, String> params, DiscoveryListener listener) {
    // The catalog assigns the request ID. Only an ID returned here is meaningful to cancelRequest.
    return mAppCatalog.startApplicationDiscovery(params, listener);
  }


  /**
   * Cancel a pending application discovery request.
   * 
   * @param requestId
   *          ID of request to cancel. This is return value of {@link #startApplicationDiscovery(Map, DiscoveryListener) startApplicationDiscovery}
   * @return result code returned by the catalog
   */
  public int cancelRequest(int requestId) {
    // The meaning of the result code is defined by the catalog, not by this class.
    return mAppCatalog.cancelRequest(requestId);
  }


  /**
   * Receives one discovery's outcome, either the list of applications or an error code with a
   * description.
   */
  public interface DiscoveryListener {
    /**
     * The discovery request was completed successfully.
     * 
     * @param applications
     *          List of applications that can run on the projector.
     */
    public abstract void onSuccess(List<UMAApplicationInfo> applications);


    /**
     * The discovery request failed.
     * 
     * @param errorCode
     *          Error code
     * @param description
     *          Short description of the error code
     */
    public abstract void onFailure(int errorCode, String description);
  }
}
