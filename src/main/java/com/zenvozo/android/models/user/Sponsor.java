/*
 * Empty class with no fields or methods.
 */
package com.zenvozo.android.models.user;

public class Sponsor {


}
