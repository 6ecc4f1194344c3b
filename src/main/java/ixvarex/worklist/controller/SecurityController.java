package ixvarex.worklist.controller;

/**
 * The optional security controller of the worklist service (configuration element "securityController").
 */
public interface SecurityController {
}
