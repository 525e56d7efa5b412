package com.solmero.snapdragon.app.system.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilities for {@link Version} annotations.
 */

public class VersionUtils {

  private VersionUtils() {

  }

  public static final int VERSION_UNKNOWN = -1;

  /**
   * Returns the version of an API implementation or -1 when not available.
   *
   * @param impl The implementation class.
   * @return int
   */
  public static int getVersion(final Class<?> impl) {
    // Checks only the given class itself. Versions on the interfaces it implements are not
    // consulted here.
    if (impl.isAnnotationPresent(Version.class)) {
      return impl.getAnnotation(Version.class).value();
    }
    return VERSION_UNKNOWN;
  }

  /**
   * Returns the maximum supported API version from an {@link java.lang.Class} implementation.
   *
   * Example:
   *
   *   public class Example implements A,B,C {
   *   }
   *
   *   public interface A {
   *   }
   *
   *   @Version(2) public interface B {
   *   }
   *
   *   @Version(3) public interface C {
   *   }
   *
   * Result: 3. The C interface has the highest identifier.
   *
   * @param service The implementation {@link java.lang.Class} (Example)
   * @return the maximum supported version, or -1 when none is declared
   * @throws BatteryGuruSystemServiceException
   */
  public static Integer getMaxSupportedAPIVersion(final Class service) throws BatteryGuruSystemServiceException {
    // Starting at unknown means a class with no annotated interfaces returns -1.
    int version = VersionUtils.VERSION_UNKNOWN;

    for (Class<?> api : VersionUtils.getInterfaces(service)) {
      if (api.isAnnotationPresent(Version.class)) {
        final int versionValue = api.getAnnotation(Version.class).value();
        version = versionValue > version ? versionValue : version;
      }
    }

    return version;
  }

  /**
   * Returns the list of interfaces of a class, its superclasses and their super-interfaces.
   *
   * @param service The service class
   * @return Interfaces
   */
  private static List<Class<?>> getInterfaces(final Class service) {
    Class<?> theService = service;
    final List<Class<?>> definedAPIs = new ArrayList<Class<?>>();

    // Walks the superclass chain so that interfaces declared on parent classes also count. For an
    // interface, getSuperclass returns null, so the recursive call ends after one pass.
    while (theService != null) {
      for (final Class<?> iface : theService.getInterfaces()) {
        // The contains checks keep each interface once when it is reached through several paths.
        // Each check is linear in the list size.
        if (!definedAPIs.contains(iface)) {
          definedAPIs.add(iface);
        }
        for (final Class<?> ifaceIface : getInterfaces(iface)) {
          if (!definedAPIs.contains(ifaceIface)) {
            definedAPIs.add(ifaceIface);
          }
        }
      }
      theService = theService.getSuperclass();
    }

    return definedAPIs;
  }
}
