/*
 * Declares an empty public class with no fields, constructors beyond the default, or methods.
 */
package ixvarex.worklist.controller;

public class WorkListServiceDelegateImpl {
	
}
