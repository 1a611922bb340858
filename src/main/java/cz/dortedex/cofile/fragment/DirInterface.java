/*
 * Directory operations (load, add, go up, paste) that the list fragments implement.
 */
package cz.dortedex.cofile.fragment;

public interface DirInterface {
	void loadData(String dir);

	void addDir();

	Boolean goParent();

	void pasteFromClipBoard();
}
