<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:param name="resourceSpaceHash"/>
	<xsl:param name="parentHash"/>
	<xsl:param name="hash"/>
	<xsl:param name="pageId"/>
	<xsl:param name="deployed"/>
	<xsl:param name="hrd"/>
	<xsl:param name="proto"/>
	<xsl:param name="refs"/>
	<xsl:param name="statePlugin"/>
	<xsl:param name="delegateSpace"/>
	<xsl:template match="/meta">
		<div id="{$pageId}" class="entityDetails">
			<h2><xsl:value-of select="name"/></h2>
			<p><xsl:value-of select="desc"/></p>
			<table>
				<tr><th>Hash</th><td><xsl:value-of select="$hash"/></td></tr>
				<tr><th>Resource space</th><td><xsl:value-of select="$resourceSpaceHash"/></td></tr>
				<xsl:if test="$parentHash!=''">
					<tr><th>Parent</th><td><a href="/tools/explore/{$parentHash}"><xsl:value-of select="document($deployed)//*[hash=$parentHash]/name"/></a></td></tr>
				</xsl:if>
				<xsl:for-each select="*[not(self::name or self::desc)]">
					<tr><th><xsl:value-of select="name()"/></th><td><xsl:value-of select="."/></td></tr>
				</xsl:for-each>
				<xsl:for-each select="document($proto)/proto | document($delegateSpace)/delegateSpace">
					<tr><th><xsl:value-of select="name()"/></th><td><a href="/tools/explore/{hash}"><xsl:value-of select="name"/></a></td></tr>
				</xsl:for-each>
			</table>
			<xsl:if test="document($refs)/refs/*">
				<table class="refs">
					<xsl:for-each select="document($refs)/refs/*[not(self::ref)]">
						<tr><th><xsl:value-of select="name()"/></th><td><xsl:value-of select="."/></td></tr>
					</xsl:for-each>
					<xsl:for-each select="document($refs)//ref">
						<tr><xsl:for-each select="*"><td><xsl:value-of select="."/></td></xsl:for-each></tr>
					</xsl:for-each>
				</table>
			</xsl:if>
			<xsl:if test="$statePlugin!=''"><xsl:copy-of select="document($statePlugin)"/></xsl:if>
			<xsl:if test="$hrd!=''">
				<div class="documentation"><xsl:value-of select="$hrd" disable-output-escaping="yes"/></div>
			</xsl:if>
		</div>
	</xsl:template>
</xsl:stylesheet>
