package ixvarex.worklist.model;

import java.io.Serializable;

/**
 * Common type of the ways a work list entry type is activated
 */
public interface ActivationType extends Serializable
{
}
