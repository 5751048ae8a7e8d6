/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package app.platform.impl;

public class ReservedStubB {
}
