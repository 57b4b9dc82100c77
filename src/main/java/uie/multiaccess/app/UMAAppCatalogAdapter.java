package uie.multiaccess.app;

import java.util.Map;

/**
 * This interface separates the discovering functions from the app catalog class.
 */
public interface UMAAppCatalogAdapter {
  /**
   * This method starts application discovery with the given parameters.
   * 
   * @param params
   *          parameters required for the application discovery of the catalog
   * @param listener
   *          {@code DiscoveryListener} that receives the result
   * @return integer value assigned to the current request to identify it
   */
  public int startApplicationDiscovery(Map<String, String> params, UMAApplicationManager.DiscoveryListener listener);

  /**
   * This method is for cancelling an application discovery request with the specified id.
   * 
   * @param requestId
   *          integer value returned by previous call to {@code startApplicationDiscovery}
   * @return result code of the cancellation
   */
  public int cancelRequest(int requestId);
}
