/*
 * Function object that maps a team name through the resolver's normalise. The resolver defaults to
 * SportsChannelResolver.
 */
package uk.co.belvalin.data.sports

internal class TeamAliasNormaliser(
    private val resolver: SportsChannelResolver = SportsChannelResolver
) : (String) -> String {
    override fun invoke(name: String): String =
        resolver.normalise(name)
}
