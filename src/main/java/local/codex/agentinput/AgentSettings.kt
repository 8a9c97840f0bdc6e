package local.codex.agentinput

data class AgentSettings(
    val speechApiKey: String,
    val resourceId: String,
    val speechEndpoint: String,
    val arkApiKey: String,
    val arkModelId: String,
    val copyOnly: Boolean,
    val vocabulary: List<String>
)
