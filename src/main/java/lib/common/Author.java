package lib.common;

/**
 * A person named in a catalogue record, split into last name and first name ("Last, First").
 */
public class Author {

	public final String lastName;
	public final String firstName;

	public Author(String lastName, String firstName) {
		this.lastName = lastName.trim();
		this.firstName = firstName.trim();
	}

	/**
	 * A name without comma is taken as last name only.
	 */
	public Author(String lastName) {
		this(lastName, "");
	}

	/**
	 * "Last, First", or the last name alone.
	 */
	public String toString() {
		return firstName.length() == 0 ? lastName : lastName + ", " + firstName;
	}
}
