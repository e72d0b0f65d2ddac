// Stand-in for the BI server's configuration-tool task prompt (crconfig): an input a task asks the user for before it runs.
package com.norbevia.crconfig;

public interface ICnfgTaskPrompt {
}
