/*
 * Declares an empty utility class with no fields or methods.
 */
package com.example.doctorchat.utils;

public class LoginUtil {
}
