/*
 * Static, argument-free accessors, each forwarding to a matching getter on the shared
 * FasterPlugin.INSTANCE and returning its string unchanged; the class keeps no state of its own,
 * so every value comes from that one instance.
 */
package com.drabeza.playkids.faster;

/**
 * Interface responsible for exposing the FasterDeviceInfoExtractor plugin implementation to Unity.
 */
@SuppressWarnings({"unused"}) public class FasterDeviceInfoExtractorPluginUnityInterface {

  // Returns the instance's value as is, null included, and caches nothing, so each call asks the
  // instance afresh.
  public static String GetSystem() {
    return FasterPlugin.INSTANCE.getSystem();
  }

  public static String GetSystemVersion() {
    return FasterPlugin.INSTANCE.getSystemVersion();
  }

  public static String GetManufacturer() {
    return FasterPlugin.INSTANCE.getManufacturer();
  }

  public static String GetDeviceModel() {
    return FasterPlugin.INSTANCE.getDeviceModel();
  }

  public static String GetSdkVersion() {
    return FasterPlugin.INSTANCE.getSdkVersion();
  }

  public static String GetVendorId() {
    return FasterPlugin.INSTANCE.getVendorId();
  }

  public static String GetAdvertisingId() {
    return FasterPlugin.INSTANCE.getAdvertisingId();
  }

  public static String GetPushToken() {
    return FasterPlugin.INSTANCE.getPushToken();
  }

  public static String GetCloudId() {
    return FasterPlugin.INSTANCE.getCloudId();
  }

  public static String GetCarrierId() {
    return FasterPlugin.INSTANCE.getCarrierId();
  }

  public static String GetTimeZone() {
    return FasterPlugin.INSTANCE.getTimeZone();
  }

  public static String GetLanguage() {
    return FasterPlugin.INSTANCE.getLanguage();
  }

  // As with every other accessor here, any exception thrown by the instance's getter passes
  // straight up to the caller.
  public static String GetCountry() {
    return FasterPlugin.INSTANCE.getCountry();
  }
}
