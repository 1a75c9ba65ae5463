// Replacement for the fast-scroll library's SectionTitleProvider (the library is not served),
// written from this project's callers.
package com.futuremind.recyclerviewfastscroll;

/** Implemented by an adapter whose positions have a title to show while fast scrolling. */
public interface SectionTitleProvider {
    String getSectionTitle(int position);
}
