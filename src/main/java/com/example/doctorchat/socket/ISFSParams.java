/*
 * Declares an empty socket-package class with no fields or methods.
 */
package com.example.doctorchat.socket;

public class ISFSParams {
}
