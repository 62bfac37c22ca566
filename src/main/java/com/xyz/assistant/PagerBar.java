/*
 * Declares an empty class with no members.
 */
package com.xyz.assistant;

public class PagerBar {

}
