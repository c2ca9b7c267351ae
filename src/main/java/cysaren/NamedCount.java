/*
 * Holds a count with its label; the constructor leaves both at defaults.
 */
package cysaren;

final class NamedCount {
	int count;
	String label;
	NamedCount(ServiceMenu menu){
	}

}
