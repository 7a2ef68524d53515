/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.dravatix.applications.trifa;

public final class ChatUI$$ExternalSyntheticBackport0 {
}
