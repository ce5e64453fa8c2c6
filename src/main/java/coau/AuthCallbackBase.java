/*
 * Empty interface extending AuthCallback; it adds no methods of its own.
 */
package coau;

public interface AuthCallbackBase extends AuthCallback {}
