/*
 * Empty class with no members, state or behaviour of its own.
 */
package com.misalia;

@SuppressWarnings("unused")
public class DataBindingTriggerClass {
}
