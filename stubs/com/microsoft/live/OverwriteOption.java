// Stand-in for the Live SDK's OverwriteOption: Overwrite replaces a file of the same name.
package com.microsoft.live;

public enum OverwriteOption {
    Overwrite
}
