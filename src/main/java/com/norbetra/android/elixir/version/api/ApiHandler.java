package com.norbetra.android.elixir.version.api;

import android.content.Context;

import com.norbetra.android.util.Utils;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class ApiHandler {

	public static int MIN_API = 7;

	protected static Map<Class<?>, Constructor<?>> constructorCache = new HashMap<Class<?>, Constructor<?>>();

	protected static <T> T getApi(Class<T> clazz, Context context) {
		int api = Utils.getApi();
		@SuppressWarnings("unchecked")
		Constructor<T> constructor = (Constructor<T>) constructorCache.get(clazz);
		if (constructor == null) {
			// Look for the implementation of the highest supported API level
			for (int ver = api; ver >= MIN_API; ver--) {
				try {
					String fullclassname = clazz.getPackage().getName() + ".v" + ver + "." + clazz.getSimpleName()
							+ ver;
					Class<?> cl = Class.forName(fullclassname);
					@SuppressWarnings("unchecked")
					Constructor<T> cons = (Constructor<T>) cl.getConstructor(Context.class);
					constructor = cons;
					constructorCache.put(clazz, cons);
					break;
				} catch (ClassNotFoundException e) {
					continue;
				} catch (NoSuchMethodException e) {
					Utils.handleError(context, e, true, true);
				}
			}
		}

		if (constructor == null)
			throw new IllegalStateException("Missing class for " + clazz.getName() + ", version: " + api);
		else {
			try {
				return constructor.newInstance(context);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static ProviderApi getProvider(Context context) {
		return getApi(ProviderApi.class, context);
	}

}
