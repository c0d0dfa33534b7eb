// Stand-in for the Bukkit API: a command that a plug-in registered in its plugin.yml.
package org.bukkit.command;

/**
 * Unlike Bukkit's abstract Command, this has no name.
 */
public class Command {
}
