/*
 * Callback for the provider a user taps in a provider list.
 */
package pc;

import jb.Provider;

public interface ProviderClickListener {
    void onProviderSelected(Provider provider);
}
