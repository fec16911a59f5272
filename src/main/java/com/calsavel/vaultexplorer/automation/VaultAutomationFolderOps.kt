package com.calsavel.vaultexplorer.automation

import com.calsavel.vaultexplorer.DirEntryWire

/** Folder walking for automation actions over the vault's listings. */
object VaultAutomationFolderOps {
    /** One line of `ContainerFileSystem.listDirectory`, in [DirEntryWire]'s format. */
    fun parseDirEntry(line: String): DirEntryWire.Entry? = DirEntryWire.parse(line)
}
