/*
 * Guard declares no members.
 */
package com.zallador.talsec.security;

public class Guard {
}
