/*
 * Three assignment states, reported through AdeleInfo.Assigned.
 */
package hu.evdalin.adelehu.service;

public enum AssignType {
	NotAssigned,
	Assigned,
	OperataionEnded
}
