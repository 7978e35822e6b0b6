/*
 * Unchecked marker exception, catchable as IllegalArgumentException.
 */
package com.velvozo.ad;

public class NoInitException extends  IllegalArgumentException{
}
