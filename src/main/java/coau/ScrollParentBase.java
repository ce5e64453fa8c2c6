package coau;

/**
 * A nested-scrolling parent without scroll types. Its calls are the platform ViewParent's own
 * nested-scroll methods, which ParentScrollDispatcher uses for type 0 when the parent is no
 * NestedScrollParent.
 */
public interface ScrollParentBase {
}
