// Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre), which no registry serves and
// which does not run here. The runtime loads the extension, initializes it and asks it for a
// context.
package com.adobe.fre;

public interface FREExtension
{
	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
