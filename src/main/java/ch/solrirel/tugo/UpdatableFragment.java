/*
 * Contract for fragments that can empty their content (Clear) and load it again (GetData).
 */
package ch.solrirel.tugo;

public interface UpdatableFragment
{

	public void Clear();

	public void GetData();
}
