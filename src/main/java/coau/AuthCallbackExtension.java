/*
 * Empty interface extending AuthCallbackBase; it declares nothing further.
 */
package coau;

public interface AuthCallbackExtension extends AuthCallbackBase {}
