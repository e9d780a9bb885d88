<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:param name="test"/>
	<xsl:template match="/testlist">
		<div class="xunit">
			<h2><xsl:value-of select="document($test)/test/name"/></h2>
			<table>
				<tr><th>id</th><th>name</th><th>status</th><th>asserts</th></tr>
				<xsl:for-each select="test">
					<tr class="{@testStatus}">
						<td><xsl:value-of select="@id"/></td>
						<td><xsl:value-of select="@name"/></td>
						<td><xsl:value-of select="@testStatus"/></td>
						<td><xsl:for-each select="assert/*"><xsl:value-of select="concat(name(), '=', ., ' ')"/></xsl:for-each></td>
					</tr>
				</xsl:for-each>
			</table>
			<table>
				<xsl:for-each select="results/*">
					<tr><th><xsl:value-of select="name()"/></th><td><xsl:value-of select="."/></td></tr>
				</xsl:for-each>
			</table>
		</div>
	</xsl:template>
</xsl:stylesheet>
