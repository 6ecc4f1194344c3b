package ixvarex.worklist.model;

/**
 * Types of work list parameters
 */
public enum ParameterType
{
	Boolean, Double, Integer, String
}
