/*
 * Plain class with no fields, so instances compare by identity, not by value.
 */
package com.brinonor.android.bean

class NoThingReturnInfo
