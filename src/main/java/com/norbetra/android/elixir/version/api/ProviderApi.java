package com.norbetra.android.elixir.version.api;

import android.content.Intent;

public interface ProviderApi {

	Intent getApplicationDetailsIntent(String packageName);
	
}
