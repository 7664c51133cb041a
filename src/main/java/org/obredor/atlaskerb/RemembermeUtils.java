/*
 * Sets the product's remember-me cookie by loading the product's remember-me service class by
 * name, looking up its component and calling addRememberMeCookie through reflection. Each failure
 * is logged and swallowed, so the caller continues without the cookie.
 */
package org.obredor.atlaskerb;

import com.atlassian.sal.api.component.ComponentLocator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the product's own remember-me cookie through its remember-me service, found by name through
 * the product's class loader (the product keeps the token that goes with the cookie).
 */
public class RemembermeUtils {
    private static final Logger log = LoggerFactory.getLogger(RemembermeUtils.class);
    private static final String REMEMBER_ME_SERVICE = "com.atlassian.seraph.service.rememberme.RememberMeService";

    public static void setRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String username) {
        try {
            // The class is loaded through the parent of this class's loader. A null parent ends
            // with a warning.
            ClassLoader loader = RemembermeUtils.class.getClassLoader().getParent();
            if (loader == null) {
                log.warn("No product class loader, remember-me cookie not set for {}", username);
                return;
            }
            Class<?> serviceClass = loader.loadClass(REMEMBER_ME_SERVICE);
            // A null result means the product registers no such component, and the cookie is
            // skipped.
            Object service = ComponentLocator.getComponent(serviceClass);
            if (service == null) {
                log.warn("No remember-me service in the product, remember-me cookie not set for {}", username);
                return;
            }
            // A differing signature throws NoSuchMethodException, which is caught below.
            serviceClass.getMethod("addRememberMeCookie", HttpServletRequest.class, HttpServletResponse.class, String.class)
                    .invoke(service, request, response, username);
        } catch (Exception e) {
            // Every exception, including reflective ones, is logged with its stack trace and none
            // is rethrown.
            log.warn("Could not set the remember-me cookie for {}", username, e);
        }
    }
}
