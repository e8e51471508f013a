/*
 * Callbacks for the host that creates or renames a group and reports its current name.
 */
package ze

interface GroupNameListener {
    fun onGroupCreated(groupName: String)
    fun onGroupRenamed(groupName: String)
    fun getGroupName(): String
}
