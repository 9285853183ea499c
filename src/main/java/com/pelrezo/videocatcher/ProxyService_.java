package com.pelrezo.videocatcher;

/**
 * The proxy service as the manifest declares it; it adds nothing to ProxyService.
 */
public final class ProxyService_ extends ProxyService {
}
